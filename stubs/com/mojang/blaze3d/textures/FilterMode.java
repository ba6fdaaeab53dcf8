/* Stand-in for Minecraft's render library (served by no registry we reach): texture filtering. */
package com.mojang.blaze3d.textures;

public enum FilterMode { NEAREST, LINEAR }
