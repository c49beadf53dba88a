package com.obvora.neoforge.client;

import com.mojang.serialization.MapCodec;

/** Exposes the codec of the board insert item renderer. */
public final class BoardItemRendering {
	private BoardItemRendering() {
	}

	/**
	 * Returns the same codec instance as Unbaked.CODEC.
	 */
	public static MapCodec<BoardInsertRenderer.Unbaked> codec() {
		return BoardInsertRenderer.Unbaked.CODEC;
	}
}
