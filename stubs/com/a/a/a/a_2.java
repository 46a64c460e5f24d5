// Stand-in for the obfuscated kit that App hands to Fabric (no registry serves it): a plain Kit.
package com.a.a.a;

import io.fabric.sdk.android.Kit;

public class a_2 extends Kit {
}
