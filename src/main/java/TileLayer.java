/*
 * Renders a tile map into an off-screen image that is one tile wider and taller than the layer,
 * then copies that image to the screen. redraw fills the buffer with the canvas gradient and draws
 * every tile in the window that starts at the tile under the given pixel offset. drawTile maps
 * each tile to a buffer cell modulo the buffer size, and tileAt reads ids from a row-major byte
 * array whose stride is tilesAcross.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class TileLayer
{
    int bufferCols;
    int bufferRows;
    int viewCols;
    int viewRows;
    int startCol;
    int startRow;
    int tilesAcross;
    int tilesDown;
    int tileWidth;
    int tileHeight;
    int layerWidth;
    int layerHeight;
    Image tileSheet;
    public byte[] tileIndices;
    MainCanvas game;
    Image bufferImage;
    Graphics bufferGraphics;

    public TileLayer(MainCanvas game, Image tileSheet, int tileWidth, int tileHeight, int tilesPerRow, byte[] tileIndices, int layerWidth, int layerHeight)
    {
        this.game = game;
        this.tileSheet = tileSheet;
        this.tileWidth = tileWidth;
        this.tileHeight = tileHeight;
        this.layerWidth = layerWidth;
        this.layerHeight = layerHeight;
        // Example: a layer 176 wide with 16-pixel tiles gives 11 columns, and the extra column
        // added below makes 12, so a view scrolled part-way still has a tile to show.
        viewCols = layerWidth / tileWidth;
        if (layerWidth % tileWidth > 0)
            viewCols++;
        viewCols++;
        viewRows = this.layerHeight / tileHeight;
        if (this.layerHeight % tileHeight > 0)
            viewRows++;
        viewRows++;
        bufferCols = viewCols * tileWidth;
        bufferRows = viewRows * tileHeight;
        bufferImage = Image.createImage(bufferCols, bufferRows);
        this.tileIndices = tileIndices;
        bufferGraphics = bufferImage.getGraphics();
        // Uses a fixed size of 16 rather than tileWidth, and this value is both the map bounds and
        // the row stride in tileAt.
        tilesAcross = game.screenWidth / 16 + 1;
        tilesDown = game.screenHeight / 16 + 1;
    }

    void redraw(int srcX, int srcY)
    {
        startCol = srcX / tileWidth;
        startRow = srcY / tileHeight;
        bufferGraphics.setClip(0, 0, bufferImage.getWidth(), bufferImage.getHeight());
        bufferGraphics.drawImage(game.gradientImage, 0, 0, 0);
        for (int col = startCol; col < viewCols + startCol; col++)
        {
            for (int row = startRow; row < viewRows + startRow; row++)
            {
                drawTile(col, row, tileAt(col, row));
            }
        }
    }

    void drawTile(int col, int row, int tileId)
    {
        // Cells outside the map are skipped, so the gradient drawn in redraw shows through.
        if (col < 0 || row < 0 || col >= tilesAcross || row >= tilesDown)
            return;
        if (col < startCol) return;
        if (row < startRow) return;
        if (col >= startCol + viewCols) return;
        if (row >= startRow + viewRows) return;
        // The buffer wraps around, so map the tile onto its cell modulo the view size
        col %= viewCols;
        row %= viewRows;
        bufferGraphics.setClip(col * tileWidth, row * tileHeight, tileWidth, tileHeight);
        // The sheet is a vertical strip, so the image is shifted up until the wanted tile falls
        // inside the clip; id 3 with 16-pixel tiles is drawn 32 pixels higher.
        bufferGraphics.drawImage(tileSheet, col * tileWidth, row * tileHeight - (tileId - 1) * tileHeight, 0);
    }

    int tileAt(int col, int row)
    {
        if (col < 0 || row < 0 || col >= tilesAcross || row >= tilesDown)
            return 0;
        return tileIndices[col + row * tilesAcross];
    }

    public void paint(Graphics g, int x, int y)
    {
        g.drawImage(bufferImage, x, y, 0);
    }
}
