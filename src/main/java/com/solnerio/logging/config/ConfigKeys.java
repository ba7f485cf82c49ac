/*
 * Declares an empty class in the config package with no members.
 */
package com.solnerio.logging.config;

public class ConfigKeys {
}
