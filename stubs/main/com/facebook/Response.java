// Stand-in for Facebook's Response: a type only, Facebook is off in the game.
package com.facebook;

public class Response {
}
