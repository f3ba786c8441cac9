// One graphics mode for every test class here, so that all share one Robolectric sandbox and so one stand-in server.
@GraphicsMode(GraphicsMode.Mode.NATIVE)
package cn.galdarix.main;

import org.robolectric.annotation.GraphicsMode;
