import java.io.File;

/**
 * The data build: turns the readable sources under src/data into the game's numbered jar resources (and the
 * server stand-in's pack). Run by Maven before the game is compiled: DataBuild <data dir> <classes dir> <server dir>.
 */
public final class DataBuild {
    public static void main(String[] args) throws Exception {
        File source = new File(args[0]);
        Data jar = new Data();
        Menus.Script menus = Menus.parse(source);
        Menus.build(menus, Strings.build(source, menus.inline, jar), jar);
        Sprites.build(source, jar);
        Frames.build(source, jar);
        Fonts.build(source, jar);
        Sounds.build(source, jar);
        Stories.build(source, jar);
        Promo.build(source, jar);
        jar.write(new File(args[1]));
        Pack.build(source, new File(args[2]));
    }
}
