package com.philips.lighting.model;

/**
 * Stand-in for the Philips Hue SDK (1.x) parsing error (a type only); see PHHueSDK.
 */
public class PHHueParsingError {
}
