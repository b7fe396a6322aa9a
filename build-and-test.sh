#!/bin/bash
# Builds the project and runs the whole test suite inside the test host: a throwaway network
# namespace with lo up and a veth pair whose two ends (10.77.0.1 and 10.77.0.2) stay inside it,
# so no test traffic leaves it. Maven fetches everything first, online, then runs offline inside.
# The tests read the test host's address from TEST_HOST_ADDRESS (system property test.host.address)
# and its peer from TEST_HOST_PEER. Extra arguments go to the Maven test run, e.g.
#   ./build-and-test.sh -pl 001_dorlatro -am -Dtest=OtarKmmTest -Dsurefire.failIfNoSpecifiedTests=false
# BUILD_DIRNAME (default target) lets a second build of the same tree run beside the first.
set -u
cd "$(dirname "$0")"
B=-Dbuild.dirname=${BUILD_DIRNAME:-target}
# compiles everything online, fetching every plugin with Surefire's JUnit 4 provider (a plugin
# dependency in pom.xml) before the offline run; the run has no test to run
mvn -B -q $B test -Dtest=NoSuchTest -Dsurefire.failIfNoSpecifiedTests=false || exit 1
NS=dorlatro-test-$$
ip netns add $NS || exit 1
trap 'ip netns del $NS' EXIT
ip -n $NS link set lo up
ip -n $NS link add veth-host type veth peer name veth-peer
ip -n $NS addr add 10.77.0.1/24 dev veth-host
ip -n $NS addr add 10.77.0.2/24 dev veth-peer
ip -n $NS link set veth-host up
ip -n $NS link set veth-peer up
ip -n $NS route add 224.0.0.0/4 dev veth-host
ip netns exec $NS env TEST_HOST_ADDRESS=10.77.0.1 TEST_HOST_PEER=10.77.0.2 \
  xvfb-run -a -s "-screen 0 1024x768x24" mvn -B -o $B test "$@"
