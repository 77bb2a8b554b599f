package com.xh.ztkt;

/**
 * 构建信息：版本号（取不到应用版本号时使用）
 */
public final class BuildConfig {
    public static final Integer version_code = 1;
}
