package com.eg.ftbl.common.keygen;

/**
 * <p>
 * 主键生成器
 * </p>
 *
 */
public interface KeyGenerator {

    String generateKey();

}
