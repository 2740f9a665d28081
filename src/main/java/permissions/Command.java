/*
 * Single-method contract, so a lambda can hold the retry action.
 */
package permissions;

/**
 * Retries a permission request after the rationale was shown.
 */
public interface Command {
    void retryPermissionRequest();
}
