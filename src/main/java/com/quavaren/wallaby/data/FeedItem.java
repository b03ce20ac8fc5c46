package com.quavaren.wallaby.data;

/** An item of an audio RSS feed. */
public class FeedItem {
}
