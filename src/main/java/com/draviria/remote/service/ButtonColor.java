/*
 * Four button colors as enum constants: red, green, yellow and blue.
 */
package com.draviria.remote.service;

public enum ButtonColor {
    RED, GREEN, YELLOW, BLUE
}
