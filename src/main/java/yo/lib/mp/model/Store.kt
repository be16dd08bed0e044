package yo.lib.mp.model

/** The store that the app was installed from. */
enum class Store { PLAY_STORE, HUAWEI, BETA }
