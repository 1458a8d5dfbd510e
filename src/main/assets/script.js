// Skydiving: tap the ground with a stick to be lifted 100 blocks into the sky.
function useItem(x, y, z, itemId, blockId, side) {
    if (itemId == 280) {
        setPosition(getPlayerEnt(), getPlayerX(), getPlayerY() + 100, getPlayerZ());
        clientMessage("Skydive!");
    }
}
