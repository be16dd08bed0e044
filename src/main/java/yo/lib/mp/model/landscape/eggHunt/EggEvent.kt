package yo.lib.mp.model.landscape.eggHunt

import rs.lib.mp.event.Event

/** Dispatched by [EggHuntModel.onEggFound] when an egg is found. */
class EggEvent(val egg: Egg) : Event("eggFound")
