// Stand-in for Fabric's Kit: the base type of what Fabric.with accepts (Fabric is not served here).
package io.fabric.sdk.android;

public abstract class Kit {
}
