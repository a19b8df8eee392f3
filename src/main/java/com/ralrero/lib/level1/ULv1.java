/*
 * Declares an empty class in the level1 package, with no members.
 */
package com.ralrero.lib.level1;

public class ULv1
{
}
