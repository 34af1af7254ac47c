/*
 * Declares the one encoding method that EncryptFactory's lambdas implement.
 */
package kd.epm.emr.common.adjust.encrypt;

/**
 * Encodes a key into a short fixed-length form (used for lock keys). The encoding is one-way;
 * callers keep the original beside it.
 */
public interface Encrypt {

    String ecode(String value);
}
