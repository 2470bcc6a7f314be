package com.sollario.reader_sdk.component.encryption;

/**
 * Decrypts encrypted reader content.
 */
public interface IEncryptionManager {
}
