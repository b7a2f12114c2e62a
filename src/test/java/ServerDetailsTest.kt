/*
 * Checks how server status and population are worked out. Status comes from whether each server's
 * port accepts connections, and population from two HTTP sources. The first test opens the game
 * port locally and serves player counts from /status.txt and /api/players/online/count. The second
 * runs with nothing listening, so the failure is logged and the servers show offline.
 */
import java.net.InetAddress
import java.net.ServerSocket
import models.ServerStatus
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import utils.gameServerStatus
import utils.getServerPopulation
import utils.loginServerStatus
import utils.periodicTaskGetServerStatus
import utils.serverPopulation

class ServerDetailsTest {
    @Test
    fun `status comes from the ports and the population is the larger count`() {
        var statusCount = 3
        var apiCount = 7
        // the game server's port is open, the login server's is not
        ServerSocket(44452, 50, InetAddress.getByName("127.0.0.1")).use {
            val server = httpServer(mapOf(
                "/status.txt" to { _ -> """{"totalPlayerCount": $statusCount}""" },
                "/api/players/online/count" to { _ -> "$apiCount" },
            ))
            try {
                periodicTaskGetServerStatus()
                // The status count is 3 and the API count is 7, so the larger value, 7, is
                // expected.
                waitFor { serverPopulation.value == 7 && gameServerStatus.value == ServerStatus.Online }
                assertEquals(ServerStatus.Offline, loginServerStatus.value)

                statusCount = 9
                apiCount = 4
                // Called directly and asserted at once, so this call updates serverPopulation
                // before returning; 9 against 4 gives 9.
                getServerPopulation()
                assertEquals(9, serverPopulation.value)
            } finally {
                server.stop(0)
            }
        }
    }

    @Test
    fun `with the servers down the task logs the failure and shows them offline`() {
        newGameDir()
        periodicTaskGetServerStatus()
        waitFor { logged("failed to get the server population") }
        assertEquals(ServerStatus.Offline, gameServerStatus.value)
    }
}
