// Stand-in for Fabric's kit type (part of a crash-reporting service that no registry serves).
package io.fabric.sdk.android;

/**
 * Unlike Fabric's real Kit, this one declares no abstract members, so an empty subclass compiles.
 */
public abstract class Kit {
}
