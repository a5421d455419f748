// Stand-in for a Play services scope.
package com.google.android.gms.common.api;

public class Scope {
}
