package com.tortanix.channel.framework;

/**
 * The payment channels a result can come from.
 */
public enum PayType {
    XiaoMi
}
