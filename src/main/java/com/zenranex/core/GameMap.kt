package com.zenranex.core

/**
 * Keys of the map that the game hands to pay.
 */
object GameMap {
    const val PRODUCT_ID = "product_id"
}
