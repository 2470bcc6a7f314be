/*
 * Implements the encryption manager interface without adding any members of its own.
 */
package com.sollario.reader_sdk.component.encryption;

public class PSEncryptionManager implements IEncryptionManager {
}
