// Stand-in for the shared instance of an outside library that the application keeps
// (AndromoApplication.sharedInstance); the library is not available here. It holds nothing.
package com.squareup.a;

public final class a {
    public static final a a = new a();

    private a() {
    }
}
