package com.obvora.vlib.client;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Camera;

/** The per-frame context handed to world render callbacks. */
public record WorldFrame(PoseStack poseStack, Camera camera, float partialTick) {}
