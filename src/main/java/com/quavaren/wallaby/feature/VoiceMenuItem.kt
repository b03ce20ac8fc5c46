package com.quavaren.wallaby.feature

/** The drawer row for the voice assistant; tapping it opens the voice actions dialog. */
class VoiceMenuItem(@JvmField val _name: String?)
