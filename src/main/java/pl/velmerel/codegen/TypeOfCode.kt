package pl.velmerel.codegen

/**
 * A kind of code that a generator makes; each generator's kinds are an enum that implements it.
 */
interface TypeOfCode
