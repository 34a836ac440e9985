/*
 * Signal strength of a server; stored as text ("High") by SignalConverter.
 */
package com.valtavo.lib.data.pojo;

public enum Signal {
    HIGH
}
