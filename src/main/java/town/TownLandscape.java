package town;

import app.town.ApartmentHousePart;
import app.town.CafeHousePart;
import app.town.ShopHousePart;
import app.town.SmokeHousePart;
import yo.lib.gl.town.Town;
import yo.lib.mp.gl.landscape.core.Landscape;
import yo.lib.mp.gl.landscape.core.LandscapeInfo;
import yo.lib.mp.gl.landscape.core.RenderTexture;
import yo.lib.mp.gl.landscape.parts.SeasonBookPart;
import yo.lib.mp.gl.landscape.parts.SpritePart;

/**
 * A street of the town: an apartment house, a cafe with a balcony, a shop and a house with a
 * smoking chimney, whose windows light up by their people's hours, and the town's people.
 */
public class TownLandscape extends Landscape {
    /** The town's definition: its factory and its manifest. */
    public static final LandscapeInfo info = new LandscapeInfo(TownLandscape::new, "{name:\"Town\", type:\"plugin\", id:\"com.yowindow.town\",\n"
        + "   width:\"960\", height:\"1280\", horizonLevel:\"1000\",\n"
        + "about:\"(C) Sample Studio\"\n}");

    /**
     * Null until doInit runs.
     */
    private Town town;

    public Town getTown() {
        return town;
    }

    @Override
    protected void doInit() {
        RenderTexture view = new RenderTexture(this);
        // The street part's distance of 300 matches this default distance.
        view.setDefaultDistance(300f);
        attachTexture(view);
        // The town and every house part get the same vector scale, taken from the view, so the
        // view is attached first.
        float vectorScale = view.getVectorScale();
        town = new Town(getContext().ticker, vectorScale);
        // The street and houses go into the season book, in this order, not straight into the
        // view.
        SeasonBookPart seasonBook = new SeasonBookPart("seasonBook");
        view.parts.add(seasonBook);
        SpritePart street = new SpritePart("street", 300f);
        street.snowInWinter = true;
        seasonBook.add(street);
        seasonBook.add(new ApartmentHousePart("apartmentHouse", vectorScale));
        seasonBook.add(new CafeHousePart("cafeHouse", vectorScale));
        seasonBook.add(new ShopHousePart("shopHouse", vectorScale));
        seasonBook.add(new SmokeHousePart("smokeHouse", vectorScale));
    }
}
