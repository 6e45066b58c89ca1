package com.tellalin.smilebooth.ui.templates

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer

/**
 * Casts through an erased type parameter, which leaves a plain checkcast. A direct `as` to a
 * function type also checks its arity, and a ComposableLambda always reports 2, so a cast of one
 * to Function3 fails; so does a ComposableLambda wrapped in another, once it runs.
 */
@Suppress("UNCHECKED_CAST")
internal fun <T> erasedCast(value: Any): T = value as T

// These give the hand-written labels back the composable slot types they were written for.
internal fun Function2<Composer, Int, Unit>.slot(): @Composable () -> Unit = erasedCast(this)

@JvmName("rowSlot")
internal fun Function3<RowScope, Composer, Int, Unit>.slot(): @Composable RowScope.() -> Unit = erasedCast(this)

@JvmName("columnSlot")
internal fun Function3<ColumnScope, Composer, Int, Unit>.slot(): @Composable ColumnScope.() -> Unit = erasedCast(this)
