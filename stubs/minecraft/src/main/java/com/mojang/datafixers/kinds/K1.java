// Stand-in for DataFixerUpper's K1 marker.
package com.mojang.datafixers.kinds;

public interface K1 {
}
