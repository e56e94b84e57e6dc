/* Replacement for Picasso's Callback under its obfuscated name (com.f.a.l). */
package com.f.a;

public interface l extends com.squareup.picasso.Callback {
}
