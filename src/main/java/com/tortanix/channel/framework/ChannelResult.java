package com.tortanix.channel.framework;

/**
 * The results a channel reports to the game.
 */
public enum ChannelResult {
    LOGIN_SUCCESS,
    LOGIN_FAIL,
    PAY_VERIFY,
    PAY_CANCEL,
    PAY_FAIL,
    GAME_EXIT
}
