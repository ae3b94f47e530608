/*
 * Empty final class with no fields, methods or nested types.
 */
package net.selvalin.genyou;

public final class PhotoAuthApplication_ComponentTreeDeps {
}
