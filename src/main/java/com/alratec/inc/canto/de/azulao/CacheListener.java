package com.alratec.inc.canto.de.azulao;

/** Marker for the object that owns the audio cache (AudioCacheService); it has no callbacks. */
interface CacheListener {
}
