// Stand-in for Mojang brigadier's com.mojang.brigadier.exceptions.CommandExceptionType (written for this project; brigadier is not served here).
package com.mojang.brigadier.exceptions;

/** A kind of command error. */
public interface CommandExceptionType {
}
