/*
 * One entry of the servers reply, with connection config strings, an image, fastest and access
 * flags, an IP list, an upgrade URL and a nested location. toString puts each field on its own
 * line, leaves out ips, and builds the location part with geo.toString.
 */
package software.renrafen.proxyrack.model;

public class Server {

    public String name;
    public String ovpn;
    public String ca;
    public String image;
    public boolean fastest;
    public boolean access;
    public Geo geo;
    public String[] ips;
    public String upgrade_url;

    @Override
    public String toString() {
        return "name " + name + "\n" +
                "ovpn " + ovpn + "\n" +
                "ca " + ca + "\n" +
                "image " + image + "\n" +
                "fastest " + fastest + "\n" +
                "access " + access + "\n" +
                "geo " + geo.toString() + "\n" +
                "upgrade_url " + upgrade_url + "\n";
    }

    /**
     * The coordinates are package-private, so code outside this package reads them through the two
     * getters.
     */
    public class Geo {
        double longitude;
        double latitude;

        public double getLatitude(){
            return latitude;
        }

        public double getLongitude(){
            return longitude;
        }

        @Override
        public String toString() {
            return "longitude " + String.valueOf(longitude) +
                    " latitude " + latitude;
        }

    }

}
