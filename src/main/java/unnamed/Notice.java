package unnamed;

import IxreRen.TextRenderer;

/**
 * The line that tells a human player what happened or asks a question.
 * 0 cake, 1 pill, 2 cannon, 3 spikes, 4 skull even, 5 skull odd, 6 bring a piece out?,
 * 7 use an item?, 8 no plays left: buy 150?
 */
public class Notice {

    private static final String[] TEXTS = {
        "Bánh kem: đi thêm 2 bước", "Viên thuốc: đi thêm 1 bước", "Pháo: dừng lại",
        "Chông: lùi 1 bước", "Đầu lâu chẵn: đi tiếp", "Đầu lâu lẻ: về chuồng",
        "Ra quân?", "Dùng vật phẩm?", "Hết lượt. Mua 150 lượt?"
    };
    /** The same for the 128 pixel wide layout (7). */
    private static final String[] SHORT_TEXTS = {
        "Bánh kem: +2", "Viên thuốc: +1", "Pháo: dừng", "Chông: lùi 1", "Chẵn: đi tiếp",
        "Lẻ: về chuồng", "Ra quân?", "Dùng vật phẩm?", "Mua 150 lượt?"
    };

    private byte[] text;
    private boolean shown;

    public void show(byte variant, int n) {
        String s = variant == 7 ? SHORT_TEXTS[n] : TEXTS[n];
        text = new byte[s.length()];
        TextRenderer.encode(s, text);
        shown = true;
    }

    public boolean isShown() {
        return shown;
    }

    public void setShown(boolean shown) {
        this.shown = shown;
    }

    public byte[] getText() {
        return text;
    }

    public void release() {
        text = null;
    }
}
