package com.velroria.lagucinta;

/** How tracks reach the player. */
public enum PlayerType { STREAM }
