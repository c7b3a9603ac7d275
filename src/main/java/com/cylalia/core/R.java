package com.cylalia.core;

public final class R {}
