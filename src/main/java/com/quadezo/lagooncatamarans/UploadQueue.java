package com.quadezo.lagooncatamarans;

import java.util.List;

/**
 * The stored queue, read with Gson from {"uploadQueue":[...]}.
 */
public class UploadQueue {

	private List<UploadDTO> uploadQueue;

	public List<UploadDTO> getUploadQueue() {
		return uploadQueue;
	}
}
