package com.teltario.hardwarestub;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
}
