package com.facebook.ads;

/**
 * Stand-in for the Facebook Audience Network {@code Ad} type, not the real SDK: the project only
 * passes ads through its listener callbacks, so this is the marker the callbacks name.
 */
public interface Ad {
}
