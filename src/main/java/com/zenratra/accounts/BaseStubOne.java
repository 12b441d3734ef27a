/*
 * Empty abstract class with no members, state or behaviour.
 */
package com.zenratra.accounts;

public abstract class BaseStubOne {
}
