/*
 * Declares an empty class with no members or behavior.
 */
package com.norvitix.puremusic.player

class MetadataHelper
