// Stand-in for DataFixerUpper's Codec: only decoding, which is what the host needs from the mod's codecs.
package com.mojang.serialization;

public interface Codec<A> extends Decoder<A> {
}
