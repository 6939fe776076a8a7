// Stand-in for com.google.android.gms.location.LocationSettingsResponse (Play services location):
// the answer of a successful settings check.
package com.google.android.gms.location

class LocationSettingsResponse internal constructor()
