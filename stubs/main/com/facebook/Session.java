// Stand-in for Facebook's Session: a type only, Facebook is off in the game.
package com.facebook;

public class Session {
}
