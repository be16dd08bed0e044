package text

/** Tells the characters that a text may hold: printable ones, not control codes or lone surrogate halves. */
object CharClassifier {
    /**
     * All three tests must pass, so unassigned code points are refused too.
     */
    fun accepts(ch: Char): Boolean = !ch.isISOControl() && !ch.isSurrogate() && Character.isDefined(ch)
}
