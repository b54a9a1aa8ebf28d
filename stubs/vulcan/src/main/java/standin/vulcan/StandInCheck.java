// Stand-in for one of Vulcan's checks: the check that the stand-in server's `flag <name> <check>`
// line reports in a VulcanFlagEvent.
package standin.vulcan;

import me.frep.vulcan.api.check.Check;

public final class StandInCheck implements Check {

    private final String name;

    public StandInCheck(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return this.name;
    }
}
