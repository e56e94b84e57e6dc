/* Memory cache of the obfuscated Picasso (com.f.a.aa's field g): Picasso 2.5.2's LruCache with c() = clear. */
package com.f.a;

import android.content.Context;

import com.squareup.picasso.LruCache;

public class p extends LruCache {
    p(Context context) {
        super(context);
    }

    public void c() {
        clear();
    }
}
