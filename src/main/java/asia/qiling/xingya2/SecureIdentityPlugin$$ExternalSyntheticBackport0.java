/*
 * Declares an empty final class in this package with no fields or methods.
 */
package asia.qiling.xingya2;

public final class SecureIdentityPlugin$$ExternalSyntheticBackport0 {
}
