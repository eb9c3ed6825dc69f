// Stand-in for Google Play services' ConnectionResult: no registry serves it. It only says that
// connecting failed.
package com.google.android.gms.common;

public class ConnectionResult {
}
