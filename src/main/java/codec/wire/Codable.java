/*
 * Marker type that adds no members to Factory.
 */
package codec.wire;

import app.util.Factory;

public interface Codable extends Factory {

}
