package cardview

/** The row under the card's comments: their load's status. */
class FooterViewAdapter : StatusViewAdapter()
