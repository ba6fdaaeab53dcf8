/* Stand-in for Minecraft's render library (served by no registry we reach): texture filtering. */
package com.mojang.renderpearl.api.textures;

public enum FilterMode { NEAREST, LINEAR }
