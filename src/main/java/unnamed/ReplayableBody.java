package unnamed;

/** A body held whole in memory, so it can be sent again. */
public class ReplayableBody extends BodySource {
    byte[] bytes;

    ReplayableBody(HttpResponse response, byte[] bytes) {
        super(null, null, response, null);
        this.bytes = bytes;
    }
}
