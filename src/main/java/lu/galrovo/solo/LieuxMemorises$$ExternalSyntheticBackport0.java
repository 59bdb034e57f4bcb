/*
 * Declares an empty public final class with no fields or methods.
 */
package lu.galrovo.solo;

public final class LieuxMemorises$$ExternalSyntheticBackport0 {}
